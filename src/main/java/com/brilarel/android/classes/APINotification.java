/*
 * Holds one notification payload: the alert text, an optional student id and classroom id, a type
 * string and a counter. It implements Serializable so it can be written with Java object
 * serialization. Callers can compare the type field against the string constants declared here,
 * but nothing in the class restricts it to those values.
 */
package com.brilarel.android.classes;

import java.io.Serializable;

public class APINotification implements Serializable {

    /**
     * Values that the type field may carry. Neither the constructor nor setType checks the value
     * against them.
     */
    public static final String BULLETIN_TYPE = "new_bulletin";
    public static final String NOTICE_TYPE = "new_communication";
    public static final String ACHIEVEMENT_TYPE = "new_achievement";
    public static final String CALENDAR_TYPE = "new_event";
    public static final String REEL_TYPE = "new_reel";
    public static final String CHAT_TYPE = "new_chat";
    public static final String AGENDA_TYPE = "new_agenda";

    private String alert;
    private Integer student;
    private Integer classroom;
    private String type;
    private Integer counter;

    /**
     * Only stores the arguments, with no validation. Note the parameter order: alert, student,
     * classroom, type, counter.
     */
    public APINotification(String alert, Integer student, Integer classroom, String type, Integer counter) {
        this.alert = alert;
        this.student = student;
        this.type = type;
        this.counter = counter;
        this.classroom = classroom;
    }

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public Integer getStudent() {
        return student;
    }

    public void setStudent(Integer student) {
        this.student = student;
    }

    public Integer getClassroom() {
        return classroom;
    }

    public void setClassroom(Integer classroom) {
        this.classroom = classroom;
    }

    /**
     * Reports only whether a student id is present; the classroom id may still be null.
     */
    public boolean hasStudent(){
        return this.student != null;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getCounter() {
        return counter;
    }

    public void setCounter(Integer counter) {
        this.counter = counter;
    }


}
