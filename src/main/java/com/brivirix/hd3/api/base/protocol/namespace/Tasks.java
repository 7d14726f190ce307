/*
 * Builds the task-specific elements: category lists, the fixed importance and sensitivity
 * constants, a recurrence that extends the shared recurrence with task-only children, and an extra
 * element for the task status. String inputs are wrapped by each element type's createInstance, so
 * null input leaves the child null. The ExtraTaskElement keeps its status as raw text and parses
 * it only when getStatus is called.
 */
package com.brivirix.hd3.api.base.protocol.namespace;

/** Tasks namespace: categories, importance, sensitivity, recurrence and the extra task data. */
public final class Tasks {

    private Tasks() {
    }

    public static class CategoriesElement extends Element {
        public CategoryElement[] mCategory;

        public static CategoriesElement createInstance(CategoryElement[] categories) {
            CategoriesElement e = new CategoriesElement();
            // The array is stored as given, so null entries pass through and later changes by the
            // caller show through.
            e.mCategory = categories;
            return e;
        }
    }

    public static class CategoryElement extends StringElement {
        /**
         * Public constructor, unlike the enumeration types below, so any category name can be
         * made.
         */
        public CategoryElement(String value) {
            super(value);
        }

        public static CategoryElement createInstance(String name) {
            return name == null ? null : new CategoryElement(name);
        }
    }

    /** Importance 0 low, 1 normal, 2 high; only the constants exist, so == compares. */
    public static class ImportanceElement extends EnumerationElement {
        public static final ImportanceElement LOW = new ImportanceElement("0");
        public static final ImportanceElement NORMAL = new ImportanceElement("1");
        public static final ImportanceElement HIGH = new ImportanceElement("2");

        /**
         * Private, so LOW, NORMAL and HIGH stay the only instances and identity comparison holds.
         */
        private ImportanceElement(String value) {
            super(value);
        }

        /** The matching constant; null for null or an unknown value. */
        public static ImportanceElement createInstance(String value) {
            return pick(value, LOW, NORMAL, HIGH);
        }
    }

    /** Sensitivity 0 normal, 1 personal, 2 private, 3 confidential; only the constants exist. */
    public static class SensitivityElement extends EnumerationElement {
        public static final SensitivityElement NORMAL = new SensitivityElement("0");
        public static final SensitivityElement PERSONAL = new SensitivityElement("1");
        public static final SensitivityElement PRIVATE = new SensitivityElement("2");
        public static final SensitivityElement CONFIDENTIAL = new SensitivityElement("3");

        /**
         * Private for the same reason: only the four constants can exist.
         */
        private SensitivityElement(String value) {
            super(value);
        }

        /** The matching constant; null for null or an unknown value. */
        public static SensitivityElement createInstance(String value) {
            return pick(value, NORMAL, PERSONAL, PRIVATE, CONFIDENTIAL);
        }
    }

    /** Task recurrence: the shared children plus Start, DeadOccur and Regenerate. */
    public static class RecurrenceElement extends BaseRecurrenceElement {
        public DateTimeElement mStart;
        public IntegerElement mDeadOccur;
        public BooleanElement mRegenerate;

        public static RecurrenceElement createInstance(String type, String occurrences, String interval,
                String dayOfWeek, String dayOfMonth, String weekOfMonth, String monthOfYear, String start,
                String until, String deadOccur, String regenerate) {
            RecurrenceElement e = new RecurrenceElement();
            // The three trailing arguments of set are always null for a task, and start is kept
            // out of set; Start, DeadOccur and Regenerate are filled separately below.
            e.set(type, occurrences, interval, dayOfWeek, dayOfMonth, weekOfMonth, monthOfYear, until,
                    null, null, null);
            e.mStart = DateTimeElement.createInstance(start);
            // A non-numeric deadOccur still makes an element; only its intValue reads as 0.
            e.mDeadOccur = IntegerElement.createInstance(deadOccur);
            // A null regenerate leaves mRegenerate null, like the other optional children.
            e.mRegenerate = BooleanElement.createInstance(regenerate);
            return e;
        }
    }

    /**
     * Task data EAS has no tag for. mStatus is the task status: 0 not started, 1 in progress,
     * 2 completed, 3 waiting on others, 4 deferred (the order of EWS TaskStatus).
     */
    public static class ExtraTaskElement extends Element {
        public IntegerElement mStatus;

        public static ExtraTaskElement createInstance(String status) {
            ExtraTaskElement e = new ExtraTaskElement();
            // The raw status text is kept as is and is parsed only when read.
            e.mStatus = IntegerElement.createInstance(status);
            return e;
        }

        /** The status, or null when absent. */
        public Integer getStatus() {
            // Present text that is no number, for example "x", gives 0 rather than null, because
            // intValue falls back to 0; only a missing element gives null.
            return mStatus == null ? null : mStatus.intValue();
        }
    }
}
