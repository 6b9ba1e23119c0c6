/*
 * Holds a chat counter for one student in one classroom. The (student, classroom) pair is its
 * identity for equals and hashCode, and updateContent overwrites all three values from another
 * instance so a stored entry can be refreshed in place.
 */
package com.brilarel.android.classes;

import java.util.Objects;

public class APIMessage {
    private Integer id_classroom;
    private Integer counter;
    private Integer id_student;

    public APIMessage(Integer id_classroom, Integer counter, Integer id_student) {
        this.id_classroom = id_classroom;
        this.counter = counter;
        this.id_student = id_student;
    }

    public Integer getIdClassroom() {
        return this.id_classroom;
    }

    public void setIdClassroom(Integer classroomId) {
        this.id_classroom = classroomId;
    }

    public Integer getIdStudent() {
        return this.id_student;
    }

    public void setIdStudent(Integer studentId) {
        this.id_student = studentId;
    }

    public Integer getCounter() {
        return this.counter;
    }

    public void setCounter(Integer messages) {
        this.counter = messages;
    }

    public void updateContent(APIMessage newMessage) {
        this.id_classroom = newMessage.id_classroom;
        this.counter = newMessage.counter;
        this.id_student = newMessage.id_student;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof APIMessage) {
            APIMessage objMessage = (APIMessage) obj;
            // Both ids must be present on the argument and match this object's ids. A null student
            // or classroom id on the argument makes the result false.
            boolean equalStudent = (objMessage.getIdStudent() != null && objMessage.getIdStudent().equals(this.getIdStudent()));
            boolean equalClassroom = (objMessage.getIdClassroom() != null && objMessage.getIdClassroom().equals(this.getIdClassroom()));
            return equalStudent && equalClassroom;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the raw fields, nulls included, over the same pair that equals compares.
        return Objects.hash(id_student, id_classroom);
    }
}
