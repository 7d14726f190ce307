/*
 * Models an EAS Sync request or response as a tree of element objects with public fields, built
 * bottom-up through static createInstance factories. The one-letter helpers forward a raw string
 * to the createInstance of one element type, and every property factory routes its string
 * arguments through them. A ServerId is split into a server id and a change key for adds and
 * changes, while deletes keep only the id. ApplicationDataElement joins one class's property set
 * with an optional body and attachments. The sync, collection, command and response elements only
 * hold references to the element arrays and children that the caller builds.
 */
package com.brivirix.hd3.api.base.protocol.namespace;

import com.brivirix.hd3.domain.model.DraftBody;
import com.brivirix.hd3.domain.model.ServerId;

/**
 * AirSync namespace: the Sync tree
 * {@code Sync > Collection > {Class, SyncKey, CollectionId, Status, MoreAvailable, Commands, Responses}}.
 * Adds and changes carry ApplicationData with the properties of one class.
 */
public final class AirSync {

    private AirSync() {
    }

    /**
     * Shared by all factories here so every raw string becomes a StringElement the same way; what
     * a null string yields is decided by StringElement.createInstance.
     */
    static StringElement s(String v) {
        return StringElement.createInstance(v);
    }

    static DateTimeElement d(String v) {
        return DateTimeElement.createInstance(v);
    }

    static IntegerElement i(String v) {
        return IntegerElement.createInstance(v);
    }

    /**
     * Used for the busy status, meeting status, response type, importance and read values, which
     * arrive as numeric codes in string form.
     */
    static EnumerationElement e(String v) {
        return EnumerationElement.createInstance(v);
    }

    static BooleanElement b(String v) {
        return BooleanElement.createInstance(v);
    }

    /**
     * Root of the tree; it keeps the caller's array reference itself, so later changes to that
     * array show through.
     */
    public static class SyncElement extends Element {
        public CollectionElement[] mCollection;

        public static SyncElement createInstance(CollectionElement[] collections) {
            SyncElement e = new SyncElement();
            e.mCollection = collections;
            return e;
        }
    }

    public static class CollectionElement extends Element {
        public ClassElement mClass;
        public SyncKeyElement mSyncKey;
        public CollectionIdElement mCollectionId;
        public StatusElement mStatus;
        public MoreAvailableElement mMoreAvailable;
        public CommandsElement mCommands;
        public ResponsesElement mResponses;

        /**
         * Each argument is stored unchanged and nothing is checked, so a request that only needs a
         * sync key and collection id can pass null for the rest.
         */
        public static CollectionElement createInstance(ClassElement klass, SyncKeyElement syncKey,
                CollectionIdElement collectionId, StatusElement status, MoreAvailableElement moreAvailable,
                CommandsElement commands, ResponsesElement responses) {
            CollectionElement e = new CollectionElement();
            e.mClass = klass;
            e.mSyncKey = syncKey;
            e.mCollectionId = collectionId;
            e.mStatus = status;
            e.mMoreAvailable = moreAvailable;
            e.mCommands = commands;
            e.mResponses = responses;
            return e;
        }
    }

    /** The EAS class of a collection; value() is the class name. */
    public static class ClassElement extends StringElement {
        /**
         * The constructor is private, so these five shared instances are the only ClassElement
         * objects and a collection's class is picked by reference, for example CALENDAR for a
         * calendar folder.
         */
        public static final ClassElement EMAIL = new ClassElement("Email");
        public static final ClassElement CALENDAR = new ClassElement("Calendar");
        public static final ClassElement CONTACTS = new ClassElement("Contacts");
        public static final ClassElement TASKS = new ClassElement("Tasks");
        public static final ClassElement NOTES = new ClassElement("Notes");

        private ClassElement(String value) {
            super(value);
        }
    }

    public static class SyncKeyElement extends StringElement {
        public SyncKeyElement(String value) {
            super(value);
        }

        public static SyncKeyElement createInstance(String syncKey) {
            // A null key gives null rather than an element with no value, so passing the result to
            // CollectionElement.createInstance leaves mSyncKey unset.
            return syncKey == null ? null : new SyncKeyElement(syncKey);
        }
    }

    public static class CollectionIdElement extends StringElement {
        public CollectionIdElement(String value) {
            super(value);
        }

        public static CollectionIdElement createInstance(String folderId) {
            // Same rule as SyncKeyElement: a null folder id gives no element at all.
            return folderId == null ? null : new CollectionIdElement(folderId);
        }
    }

    /** Sync status (MS-ASCMD): 1 success, 4 protocol error. */
    public static class StatusElement extends EnumerationElement {
        /**
         * These two shared instances are the candidates handed to pick in createInstance.
         */
        public static final StatusElement SUCCESS = new StatusElement("1");
        public static final StatusElement PROTOCOL_ERROR = new StatusElement("4");

        public StatusElement(String value) {
            super(value);
        }

        /** The matching constant, another value as a new element, null for null. */
        public static StatusElement createInstance(String status) {
            // For a code pick doesn't match, such as "3", c is null and a new element carrying "3"
            // is built; for a null status whatever pick returned goes back unchanged.
            StatusElement c = pick(status, SUCCESS, PROTOCOL_ERROR);
            return c != null || status == null ? c : new StatusElement(status);
        }
    }

    /** Empty marker: more changes wait on the server. */
    public static class MoreAvailableElement extends Element {
        /**
         * Each call builds a fresh instance with no value of its own.
         */
        public static MoreAvailableElement createInstance() {
            return new MoreAvailableElement();
        }
    }

    public static class CommandsElement extends Element {
        /**
         * Any of these arrays may be null when that kind of command is absent from the collection.
         */
        public AddElement[] mAdd;
        public DeleteElement[] mDelete;
        public SoftDeleteElement[] mSoftDelete;
        public ChangeElement[] mChange;
        public FetchElement[] mFetch;

        /**
         * Parameter order is add, delete, soft delete, change, fetch; ResponsesElement takes the
         * same arrays in a different order.
         */
        public static CommandsElement createInstance(AddElement[] adds, DeleteElement[] deletes,
                SoftDeleteElement[] softDeletes, ChangeElement[] changes, FetchElement[] fetches) {
            CommandsElement e = new CommandsElement();
            e.mAdd = adds;
            e.mDelete = deletes;
            e.mSoftDelete = softDeletes;
            e.mChange = changes;
            e.mFetch = fetches;
            return e;
        }
    }

    public static class ResponsesElement extends Element {
        public AddElement[] mAdd;
        public FetchElement[] mFetch;
        public ChangeElement[] mChange;
        public DeleteElement[] mDelete;
        public SoftDeleteElement[] mSoftDelete;

        /**
         * Order here is add, fetch, change, delete, soft delete, unlike CommandsElement; all five
         * are arrays of different types, so a mix-up fails to compile.
         */
        public static ResponsesElement createInstance(AddElement[] adds, FetchElement[] fetches,
                ChangeElement[] changes, DeleteElement[] deletes, SoftDeleteElement[] softDeletes) {
            ResponsesElement e = new ResponsesElement();
            e.mAdd = adds;
            e.mFetch = fetches;
            e.mChange = changes;
            e.mDelete = deletes;
            e.mSoftDelete = softDeletes;
            return e;
        }
    }

    /**
     * A command add (server item: ServerId + ApplicationData) or a response to a client add
     * (ClientId, Status and, on success, ServerId). mServerId holds the item id, mChangeKey its
     * change key.
     */
    public static class AddElement extends Element {
        /**
         * Holds the class as a plain StringElement made by s(klass), not as one of the
         * ClassElement constants.
         */
        public StringElement mClass;
        public StringElement mServerId;
        public StringElement mChangeKey;
        public StringElement mClientId;
        public StatusElement mStatus;
        public ApplicationDataElement mApplicationData;

        /** Response add; isChild is unused over EWS. */
        public static AddElement createInstance(String klass, ServerId serverId, String clientId,
                String status, ApplicationDataElement data, boolean isChild) {
            // Forwards with command = false and moves status to the last position; both clientId
            // and status are Strings, so swapping them would compile and put a status code in the
            // client id.
            return createInstance(false, klass, serverId, clientId, data, isChild, status);
        }

        /** Command add (command = true); command and isChild are unused over EWS. */
        public static AddElement createInstance(boolean command, String klass, ServerId serverId,
                String clientId, ApplicationDataElement data, boolean isChild, String status) {
            AddElement e = new AddElement();
            e.mClass = s(klass);
            // With a null serverId both id fields stay null; otherwise both come from the same
            // ServerId, so id and change key always belong together.
            if (serverId != null) {
                e.mServerId = s(serverId.getServerId());
                e.mChangeKey = s(serverId.getChangeKey());
            }
            e.mClientId = s(clientId);
            // A null status ends up in the null case of StatusElement.createInstance, while a code
            // that pick doesn't match becomes a new element.
            e.mStatus = StatusElement.createInstance(status);
            e.mApplicationData = data;
            return e;
        }
    }

    /** mInstanceId is the original start of the occurrence a change targets (null = series). */
    public static class ChangeElement extends Element {
        public StringElement mServerId;
        public StringElement mChangeKey;
        public StringElement mInstanceId;
        public StatusElement mStatus;
        public ApplicationDataElement mApplicationData;

        public static ChangeElement createInstance(ServerId serverId, ApplicationDataElement data) {
            // Reuses the response overload with null instance id, status and failedStatus, so only
            // the id pair comes from that call, and the data is attached afterwards.
            ChangeElement e = createInstance(serverId, null, null, null);
            e.mApplicationData = data;
            return e;
        }

        /** Response change: status on success, failedStatus on failure; the non-null one is kept. */
        public static ChangeElement createInstance(ServerId serverId, String instanceId, String status,
                String failedStatus) {
            ChangeElement e = new ChangeElement();
            if (serverId != null) {
                e.mServerId = s(serverId.getServerId());
                e.mChangeKey = s(serverId.getChangeKey());
            }
            e.mInstanceId = s(instanceId);
            // status wins when both are given; for example status null with failedStatus "4"
            // builds the status from "4", and two nulls pass null on.
            e.mStatus = StatusElement.createInstance(status != null ? status : failedStatus);
            return e;
        }
    }

    public static class DeleteElement extends Element {
        public StringElement mServerId;
        public StringElement mInstanceId;
        public StatusElement mStatus;

        public static DeleteElement createInstance(ServerId serverId) {
            // Forwards null for instance id and status, so only the server id is set from this
            // path.
            return createInstance(serverId, null, null);
        }

        public static DeleteElement createInstance(ServerId serverId, String instanceId, String status) {
            DeleteElement e = new DeleteElement();
            // Unlike adds and changes, a delete keeps only the server id, and the change key held
            // in serverId is dropped.
            if (serverId != null) {
                e.mServerId = s(serverId.getServerId());
            }
            // The instance id goes through s just as in ChangeElement, so a delete can name one
            // occurrence the same way a change does.
            e.mInstanceId = s(instanceId);
            e.mStatus = StatusElement.createInstance(status);
            return e;
        }
    }

    public static class SoftDeleteElement extends Element {
        /**
         * No factory is defined for this class, so the field is assigned directly.
         */
        public StringElement mServerId;
    }

    /** Fetch of one item (not produced over EWS). */
    public static class FetchElement extends Element {
        public StringElement mServerId;
        public StatusElement mStatus;
        public ApplicationDataElement mApplicationData;
    }

    /**
     * The data of one item: the properties of its class, its body and its attachments. Body type
     * "1" is plain text, "2" HTML (AirSyncBase.TypeElement).
     */
    public static class ApplicationDataElement extends Element {
        /**
         * Each factory below sets exactly one of these five class property fields and leaves the
         * other four null.
         */
        public CalendarProperties mCalendar;
        public ContactsProperties mContacts;
        public EmailProperties mEmail;
        public NotesProperties mNotes;
        public TasksProperties mTasks;
        public AirSyncBase.BodyElement mBody;
        public AirSyncBase.AttachmentsElement mAttachments;

        /**
         * Contacts, notes and tasks take no attachments, so create is called with null for them.
         */
        public static ApplicationDataElement createInstance(ContactsProperties contacts, String body, String bodyType) {
            ApplicationDataElement e = create(body, bodyType, null);
            e.mContacts = contacts;
            return e;
        }

        public static ApplicationDataElement createInstance(NotesProperties notes, String body, String bodyType) {
            ApplicationDataElement e = create(body, bodyType, null);
            e.mNotes = notes;
            return e;
        }

        public static ApplicationDataElement createInstance(TasksProperties tasks, String body, String bodyType) {
            ApplicationDataElement e = create(body, bodyType, null);
            e.mTasks = tasks;
            return e;
        }

        /**
         * Calendar and email are the only classes whose factories accept attachments.
         */
        public static ApplicationDataElement createInstance(CalendarProperties calendar, String body,
                String bodyType, AirSyncBase.AttachmentsElement attachments) {
            ApplicationDataElement e = create(body, bodyType, attachments);
            e.mCalendar = calendar;
            return e;
        }

        public static ApplicationDataElement createInstance(EmailProperties email, String body,
                String bodyType, AirSyncBase.AttachmentsElement attachments) {
            ApplicationDataElement e = create(body, bodyType, attachments);
            e.mEmail = email;
            return e;
        }

        private static ApplicationDataElement create(String body, String bodyType,
                AirSyncBase.AttachmentsElement attachments) {
            ApplicationDataElement e = new ApplicationDataElement();
            // A body is built when either part is present, so a bodyType with a null body still
            // yields mBody, and only two nulls leave it unset.
            if (body != null || bodyType != null) {
                // BodyElement takes the type first and the text second, the reverse of this
                // method's own parameter order.
                e.mBody = AirSyncBase.BodyElement.createInstance(bodyType, body);
            }
            // May be null, which leaves the item without attachments.
            e.mAttachments = attachments;
            return e;
        }

        /** Calendar class; times are EAS date-times, busy status 0 free .. 4 working elsewhere. */
        public static class CalendarProperties extends Element {
            public StringElement mTimeZone;
            public IntegerElement mAllDayEvent;
            public DateTimeElement mDtStamp;
            public DateTimeElement mStartTime;
            public DateTimeElement mEndTime;
            public StringElement mSubject;
            public StringElement mUid;
            public StringElement mOrganizerName;
            public StringElement mOrganizerEmail;
            public AirSyncBase.LocationElement mNewLocation;
            public Calendar.SensitivityElement mSensitivity;
            /**
             * Kept as a generic EnumerationElement built by e, with no named constants as
             * StatusElement has.
             */
            public EnumerationElement mBusyStatus;
            public IntegerElement mReminder;
            public EnumerationElement mMeetingStatus;
            public BooleanElement mResponseRequested;
            public EnumerationElement mResponseType;
            public Calendar.AttendeesElement mAttendees;
            public Calendar.CategoriesElement mCategories;
            public Calendar.RecurrenceElement mRecurrence;
            public Calendar.ExceptionsElement mExceptions;

            /** timeZone is the EAS time zone blob (base64); null arguments leave children out. */
            public static CalendarProperties createInstance(String timeZone, String allDayEvent, String dtStamp,
                    String startTime, String endTime, String subject, String uid, String organizerName,
                    String organizerEmail, AirSyncBase.LocationElement location, String sensitivity,
                    String busyStatus, String reminder, String meetingStatus, String responseRequested,
                    String responseType, Calendar.AttendeesElement attendees, Calendar.CategoriesElement categories,
                    Calendar.RecurrenceElement recurrence, Calendar.ExceptionsElement exceptions) {
                CalendarProperties e = new CalendarProperties();
                // Each raw string is wrapped by the helper for its kind: s for text, i for all-day
                // and reminder, d for the three date-times, e for busy, meeting and response
                // codes, and b for response requested.
                e.mTimeZone = s(timeZone);
                e.mAllDayEvent = i(allDayEvent);
                e.mDtStamp = d(dtStamp);
                e.mStartTime = d(startTime);
                e.mEndTime = d(endTime);
                e.mSubject = s(subject);
                e.mUid = s(uid);
                e.mOrganizerName = s(organizerName);
                e.mOrganizerEmail = s(organizerEmail);
                // The location and the other arguments that already are elements are stored as
                // given, without any wrapping.
                e.mNewLocation = location;
                // Sensitivity goes through its own Calendar factory rather than one of the generic
                // helpers.
                e.mSensitivity = Calendar.SensitivityElement.createInstance(sensitivity);
                e.mBusyStatus = e(busyStatus);
                e.mReminder = i(reminder);
                e.mMeetingStatus = e(meetingStatus);
                e.mResponseRequested = b(responseRequested);
                e.mResponseType = e(responseType);
                e.mAttendees = attendees;
                e.mCategories = categories;
                e.mRecurrence = recurrence;
                e.mExceptions = exceptions;
                return e;
            }
        }

        /** Contacts class (Contacts and Contacts2 code pages). */
        public static class ContactsProperties extends Element {
            public StringElement mTitle;
            public StringElement mFirstName;
            public StringElement mMiddleName;
            public StringElement mLastName;
            public StringElement mSuffix;
            public StringElement mManagerName;
            public StringElement mDepartment;
            public DateTimeElement mAnniversary;
            public DateTimeElement mBirthday;
            public StringElement mAssistantName;
            public Contacts.ChildrenElement mChildren;
            public StringElement mAlias;
            public StringElement mFileAs;
            public StringElement mNickName;
            public StringElement mSpouse;
            public StringElement mJobTitle;
            public StringElement mOfficeLocation;
            public StringElement mWebPage;
            public StringElement mIMAddress;
            public StringElement mIMAddress2;
            public StringElement mIMAddress3;
            public StringElement mEmail1Address;
            public StringElement mEmail2Address;
            public StringElement mEmail3Address;
            public StringElement mAssistantPhoneNumber;
            public StringElement mBusinessFaxNumber;
            public StringElement mBusinessPhoneNumber;
            public StringElement mBusiness2PhoneNumber;
            public StringElement mCarPhoneNumber;
            public StringElement mHomeFaxNumber;
            public StringElement mHomePhoneNumber;
            public StringElement mHome2PhoneNumber;
            public StringElement mMobilePhoneNumber;
            public StringElement mPagerNumber;
            public StringElement mRadioPhoneNumber;
            public StringElement mCompanyMainPhone;
            public StringElement mHomeAddressCity;
            public StringElement mHomeAddressCountry;
            public StringElement mHomeAddressPostalCode;
            public StringElement mHomeAddressState;
            public StringElement mHomeAddressStreet;
            public StringElement mBusinessAddressCity;
            public StringElement mBusinessAddressCountry;
            public StringElement mBusinessAddressPostalCode;
            public StringElement mBusinessAddressState;
            public StringElement mBusinessAddressStreet;
            public StringElement mOtherAddressCity;
            public StringElement mOtherAddressCountry;
            public StringElement mOtherAddressPostalCode;
            public StringElement mOtherAddressState;
            public StringElement mOtherAddressStreet;
            public Contacts.CategoriesElement mCategories;
            public StringElement mYomiLastName;
            public StringElement mYomiFirstName;
            public StringElement mCompanyName;
            public StringElement mYomiCompanyName;
            public StringElement mCustomerId;
            public StringElement mGovernmentId;
            public StringElement mAccountName;
            public Contacts.PictureElement mPicture;

            /**
             * Builds a contact with only FileAs set; the long overload starts from this one and
             * fills in the rest.
             */
            public static ContactsProperties createInstance(String fileAs) {
                ContactsProperties e = new ContactsProperties();
                e.mFileAs = s(fileAs);
                return e;
            }

            /** Dates are EAS date-times; picture is base64. */
            public static ContactsProperties createInstance(String title, String firstName, String middleName,
                    String lastName, String managerName, String department, String anniversary, String birthday,
                    String assistantName, Contacts.ChildrenElement children, String alias, String fileAs,
                    String nickName, String spouse, String jobTitle, String officeLocation, String webPage,
                    String imAddress, String imAddress2, String imAddress3,
                    String email1, String email2, String email3,
                    String assistantPhone, String businessFax, String businessPhone, String business2Phone,
                    String carPhone, String homeFax, String homePhone, String home2Phone, String mobilePhone,
                    String pager, String radioPhone, String companyMainPhone,
                    String homeCity, String homeCountry, String homePostalCode, String homeState, String homeStreet,
                    String businessCity, String businessCountry, String businessPostalCode, String businessState,
                    String businessStreet,
                    String otherCity, String otherCountry, String otherPostalCode, String otherState, String otherStreet,
                    Contacts.CategoriesElement categories, StringElement yomiLastName, StringElement yomiFirstName,
                    String companyName, String yomiCompanyName, String suffix, String customerId, String picture) {
                // Starting from the one-field factory sets mFileAs there, which is why the
                // assignments below never touch it.
                ContactsProperties e = createInstance(fileAs);
                e.mTitle = s(title);
                e.mFirstName = s(firstName);
                e.mMiddleName = s(middleName);
                e.mLastName = s(lastName);
                e.mManagerName = s(managerName);
                e.mDepartment = s(department);
                e.mAnniversary = d(anniversary);
                e.mBirthday = d(birthday);
                e.mAssistantName = s(assistantName);
                // Children and categories arrive as elements already and are stored as given.
                e.mChildren = children;
                e.mAlias = s(alias);
                e.mNickName = s(nickName);
                e.mSpouse = s(spouse);
                e.mJobTitle = s(jobTitle);
                e.mOfficeLocation = s(officeLocation);
                e.mWebPage = s(webPage);
                e.mIMAddress = s(imAddress);
                e.mIMAddress2 = s(imAddress2);
                e.mIMAddress3 = s(imAddress3);
                e.mEmail1Address = s(email1);
                e.mEmail2Address = s(email2);
                e.mEmail3Address = s(email3);
                e.mAssistantPhoneNumber = s(assistantPhone);
                e.mBusinessFaxNumber = s(businessFax);
                e.mBusinessPhoneNumber = s(businessPhone);
                e.mBusiness2PhoneNumber = s(business2Phone);
                e.mCarPhoneNumber = s(carPhone);
                e.mHomeFaxNumber = s(homeFax);
                e.mHomePhoneNumber = s(homePhone);
                e.mHome2PhoneNumber = s(home2Phone);
                e.mMobilePhoneNumber = s(mobilePhone);
                e.mPagerNumber = s(pager);
                e.mRadioPhoneNumber = s(radioPhone);
                e.mCompanyMainPhone = s(companyMainPhone);
                e.mHomeAddressCity = s(homeCity);
                e.mHomeAddressCountry = s(homeCountry);
                e.mHomeAddressPostalCode = s(homePostalCode);
                e.mHomeAddressState = s(homeState);
                e.mHomeAddressStreet = s(homeStreet);
                e.mBusinessAddressCity = s(businessCity);
                e.mBusinessAddressCountry = s(businessCountry);
                e.mBusinessAddressPostalCode = s(businessPostalCode);
                e.mBusinessAddressState = s(businessState);
                e.mBusinessAddressStreet = s(businessStreet);
                e.mOtherAddressCity = s(otherCity);
                e.mOtherAddressCountry = s(otherCountry);
                e.mOtherAddressPostalCode = s(otherPostalCode);
                e.mOtherAddressState = s(otherState);
                e.mOtherAddressStreet = s(otherStreet);
                e.mCategories = categories;
                // The yomi first and last names arrive as elements and skip s, while
                // yomiCompanyName is a String and is wrapped below.
                e.mYomiLastName = yomiLastName;
                e.mYomiFirstName = yomiFirstName;
                e.mCompanyName = s(companyName);
                e.mYomiCompanyName = s(yomiCompanyName);
                e.mSuffix = s(suffix);
                e.mCustomerId = s(customerId);
                // The picture string goes through the Contacts factory rather than s, so it
                // becomes a PictureElement.
                e.mPicture = Contacts.PictureElement.createInstance(picture);
                return e;
            }
        }

        /**
         * Email class. Addresses are RFC 822 address lists; importance 0 low, 1 normal, 2 high;
         * read 1/0. mDraftBody is set by the caller for draft up-syncs.
         */
        public static class EmailProperties extends Element {
            public StringElement mTo;
            public StringElement mCc;
            public StringElement mBcc;
            public StringElement mFrom;
            public StringElement mReplyTo;
            public StringElement mSubject;
            public DateTimeElement mDateReceived;
            public StringElement mDisplayTo;
            public StringElement mThreadTopic;
            public EnumerationElement mImportance;
            public EnumerationElement mRead;
            public StringElement mMessageClass;
            public Email.CategoriesElement mCategories;
            public StringElement mConversationId;
            public StringElement mConversationIndex;
            public Email.FlagElement mFlag;
            public Email.MeetingRequestElement mMeetingRequest;
            /**
             * createInstance never sets this, so it stays null unless assigned afterwards.
             */
            public DraftBody mDraftBody;

            public static EmailProperties createInstance(String to, String cc, String bcc, String from,
                    String replyTo, String subject, String dateReceived, String displayTo, String threadTopic,
                    String importance, String read, String messageClass, Email.CategoriesElement categories,
                    String conversationId, String conversationIndex, Email.FlagElement flag,
                    Email.MeetingRequestElement meetingRequest) {
                // Address, subject and id strings go through s, dateReceived through d, importance
                // and read through e; categories, flag and meeting request are stored as given.
                EmailProperties e = new EmailProperties();
                e.mTo = s(to);
                e.mCc = s(cc);
                e.mBcc = s(bcc);
                e.mFrom = s(from);
                e.mReplyTo = s(replyTo);
                e.mSubject = s(subject);
                e.mDateReceived = d(dateReceived);
                e.mDisplayTo = s(displayTo);
                e.mThreadTopic = s(threadTopic);
                e.mImportance = e(importance);
                e.mRead = e(read);
                e.mMessageClass = s(messageClass);
                e.mCategories = categories;
                e.mConversationId = s(conversationId);
                e.mConversationIndex = s(conversationIndex);
                e.mFlag = flag;
                e.mMeetingRequest = meetingRequest;
                return e;
            }
        }

        public static class NotesProperties extends Element {
            public StringElement mSubject;
            public StringElement mMessageClass;
            public DateTimeElement mLastModifiedDate;
            public Notes.CategoriesElement mCategories;

            /** body and bodyType are unused: the body travels in ApplicationData. */
            public static NotesProperties createInstance(String body, String bodyType, String subject,
                    String lastModifiedDate, Notes.CategoriesElement categories, String messageClass) {
                // Only subject, message class, last modified date and categories are kept; the
                // rest of the item lives in ApplicationDataElement.
                NotesProperties e = new NotesProperties();
                e.mSubject = s(subject);
                e.mMessageClass = s(messageClass);
                e.mLastModifiedDate = d(lastModifiedDate);
                e.mCategories = categories;
                return e;
            }
        }

        /** Tasks class; the arguments are in EAS tag order, mExtraTask is this app's extension. */
        public static class TasksProperties extends Element {
            public Tasks.CategoriesElement mCategories;
            public BooleanElement mComplete;
            public DateTimeElement mDateCompleted;
            public DateTimeElement mDueDate;
            public Tasks.ImportanceElement mImportance;
            public BooleanElement mIsRecurring;
            public Tasks.RecurrenceElement mRecurrence;
            public BooleanElement mReminderSet;
            public DateTimeElement mReminderTime;
            public Tasks.SensitivityElement mSensitivity;
            public DateTimeElement mStartDate;
            public StringElement mSubject;
            public DateTimeElement mUtcDueDate;
            public DateTimeElement mUtcStartDate;
            public Tasks.ExtraTaskElement mExtraTask;

            /** body, bodySize, bodyTruncated and rtf (EAS 2.5) are unused: the body travels in ApplicationData. */
            public TasksProperties(StringElement body, IntegerElement bodySize, BooleanElement bodyTruncated,
                    Tasks.CategoriesElement categories, BooleanElement complete, DateTimeElement dateCompleted,
                    DateTimeElement dueDate, Tasks.ImportanceElement importance, BooleanElement isRecurring,
                    Tasks.RecurrenceElement recurrence, BooleanElement reminderSet, DateTimeElement reminderTime,
                    StringElement rtf, Tasks.SensitivityElement sensitivity, DateTimeElement startDate,
                    StringElement subject, DateTimeElement utcDueDate, DateTimeElement utcStartDate,
                    Tasks.ExtraTaskElement extraTask) {
                // Unlike the other property classes there is no factory and no helper wrapping:
                // every kept argument is already an element and is stored unchanged, so null
                // arguments simply leave fields null.
                mCategories = categories;
                mComplete = complete;
                mDateCompleted = dateCompleted;
                mDueDate = dueDate;
                mImportance = importance;
                mIsRecurring = isRecurring;
                mRecurrence = recurrence;
                mReminderSet = reminderSet;
                mReminderTime = reminderTime;
                mSensitivity = sensitivity;
                mStartDate = startDate;
                mSubject = subject;
                mUtcDueDate = utcDueDate;
                mUtcStartDate = utcStartDate;
                mExtraTask = extraTask;
            }
        }
    }
}
