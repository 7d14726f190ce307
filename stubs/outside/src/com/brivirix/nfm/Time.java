// Stand-in for outside code: com.brivirix.nfm.Time, the same API as android.text.format.Time.
package com.brivirix.nfm;

@SuppressWarnings("deprecation")
public class Time extends android.text.format.Time {
    public Time() {
        super();
    }

    public Time(String timezoneId) {
        super(timezoneId);
    }
}
