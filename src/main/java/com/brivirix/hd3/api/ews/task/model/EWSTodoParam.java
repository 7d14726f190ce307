/*
 * Collects the task fields an EAS change carries and writes them onto an EWS Task in toBuild,
 * either a new one or the caller's existing item. Each field is copied only when it was sent,
 * except sensitivity and categories, which are always written. Status and completion are settled
 * last in applyCompletion, where complete outranks the status ordinal. A new task that arrives
 * already complete is saved and then updated on the server inside toBuild, and it is handed back
 * by throwing EWSAddAndUpdateException instead of being returned.
 */
package com.brivirix.hd3.api.ews.task.model;

import com.brivirix.hd3.api.base.protocol.namespace.Tasks.RecurrenceElement;
import com.brivirix.hd3.api.ews.exception.EWSAddAndUpdateException;
import com.brivirix.hd3.api.ews.model.EWSRecurrence;
import com.brivirix.hd3.domain.utils.DateTimeUtils;

import java.util.Date;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.property.Importance;
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode;
import microsoft.exchange.webservices.data.core.enumeration.service.TaskStatus;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.item.Task;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.MessageBody;

/**
 * Task changes to apply to an EWS Task. Dates are EAS date-time strings; a null value was not sent
 * and leaves the task's value untouched.
 */
public class EWSTodoParam extends EWSItemParam {
    private String dateCompleted;
    private Boolean complete;
    private String dueDate;
    /**
     * When both are sent, the UTC date wins over the local one in toBuild.
     */
    private String utcDueDate;
    private String startDate;
    private String utcStartDate;
    private Boolean recurring;
    private Boolean reminderSet;
    private String reminderTime;
    /** Ordinal of the EWS TaskStatus (Tasks.ExtraTaskElement). */
    private Integer taskStatus;
    private Importance importance;
    private RecurrenceElement recurrence;

    public EWSTodoParam() {
    }

    /**
     * Builds the task to create or update. A new task that is already complete is created first
     * and completed in a second request; it then comes back as EWSAddAndUpdateException.
     */
    public Item toBuild(ExchangeService service, FolderId folderId, Item originItem) throws Exception {
        boolean isNew = originItem == null;
        // An existing item must really be a Task; any other Item fails the cast.
        Task task = isNew ? new Task(service) : (Task) originItem;

        if (subject != null) {
            task.setSubject(subject);
        }
        if (body != null) {
            task.setBody(new MessageBody(bodyType, body));
        }
        if (importance != null) {
            task.setImportance(importance);
        }
        task.setSensitivity(sensitivity);
        task.setCategories(categories);

        Date start = toDate(utcStartDate != null ? utcStartDate : startDate);
        if (start != null) {
            task.setStartDate(start);
        }
        Date due = toDate(utcDueDate != null ? utcDueDate : dueDate);
        if (due != null) {
            task.setDueDate(due);
        }
        if (reminderSet != null) {
            task.setIsReminderSet(reminderSet);
        }
        // Unparseable reminder text is ignored, just like an absent one.
        Date reminder = toDate(reminderTime);
        if (reminder != null) {
            task.setReminderDueBy(reminder);
        }
        if (recurrence != null) {
            task.setRecurrence(new EWSRecurrence().createRecurrenceFrom(recurrence));
        }

        // The task is saved first, then completed and updated with AlwaysOverwrite, so the
        // completion state replaces whatever the server stored on creation.
        if (isNew && Boolean.TRUE.equals(complete)) {
            task.save(folderId);
            applyCompletion(task);
            task.update(ConflictResolutionMode.AlwaysOverwrite);
            // Nothing after this runs for such a task; the task, now saved on the server, travels
            // inside the exception.
            throw new EWSAddAndUpdateException(task);
        }

        applyCompletion(task);
        return task;
    }

    private void applyCompletion(Task task) throws Exception {
        TaskStatus status = null;
        // An ordinal outside TaskStatus, for example 9 or -1, is ignored as if no status was sent.
        if (taskStatus != null && taskStatus >= 0 && taskStatus < TaskStatus.values().length) {
            status = TaskStatus.values()[taskStatus];
        }
        if (Boolean.TRUE.equals(complete)) {
            status = TaskStatus.Completed;
        } else if (Boolean.FALSE.equals(complete) && (status == null || status == TaskStatus.Completed)) {
            status = TaskStatus.NotStarted;
        }
        // Neither a status nor a completion flag was sent, so the task's status is left alone.
        if (status == null) {
            return;
        }

        task.setStatus(status);
        if (status == TaskStatus.Completed) {
            task.setPercentComplete(100.0);
            // The completion date is written only for a Completed status; an absent or unparseable
            // date leaves the task's date as it is.
            Date completed = toDate(dateCompleted);
            if (completed != null) {
                task.setCompleteDate(completed);
            }
        } else if (status == TaskStatus.NotStarted) {
            task.setPercentComplete(0.0);
        }
    }

    /** Null for null or unparseable text. */
    private static Date toDate(String easDateTime) {
        if (easDateTime == null) {
            return null;
        }
        try {
            // Only IllegalArgumentException from the parser is mapped to null; other exceptions
            // propagate.
            return new Date(DateTimeUtils.parseEmailDateTimeToMillis(easDateTime));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void setDateCompleted(String dateCompleted) {
        this.dateCompleted = dateCompleted;
    }

    public void setComplete(Boolean complete) {
        this.complete = complete;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public void setUtcDueDate(String utcDueDate) {
        this.utcDueDate = utcDueDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setUtcStartDate(String utcStartDate) {
        this.utcStartDate = utcStartDate;
    }

    public void setRecurring(Boolean recurring) {
        this.recurring = recurring;
    }

    public void setReminderSet(Boolean reminderSet) {
        this.reminderSet = reminderSet;
    }

    public void setReminderTime(String reminderTime) {
        this.reminderTime = reminderTime;
    }

    public void setTaskStatus(Integer taskStatus) {
        this.taskStatus = taskStatus;
    }

    public void setImportance(Importance importance) {
        this.importance = importance;
    }

    public void setRecurrence(RecurrenceElement recurrence) {
        this.recurrence = recurrence;
    }
}
