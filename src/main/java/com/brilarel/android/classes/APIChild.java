/*
 * Holds one child record as plain fields with getters and setters, as read from and written to the
 * local store by BrilarelSQLiteManager. The classroom name arrives as a single string and is kept
 * in a list that is either null or filled by the constructor with that one value; getClassroom
 * reads only its first element. Identity for equals and hashCode is the pair of id and classroom
 * id, with a null classroom id read as -1. updateContent overwrites every field from another
 * instance, so a stored object can be refreshed in place after a match.
 */
package com.brilarel.android.classes;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class APIChild {
    private boolean active;
    private boolean allergies;
    private String allergies_observations;
    private String birth_date;
    private String created;
    private boolean diner;
    private String first_name;
    private String gender;
    private String guest_code;
    private Integer id;
    private String last_name;
    private String modified;
    private String observations;
    private String parents_observations;
    private boolean use_chat;

    private String picture;

    private String resource_uri;
    private Integer classroom_id;
    private Integer classroom_chat_counter;
    /**
     * Stays null when the constructor receives no classroom; updateContent copies the list instead
     * of sharing it.
     */
    private List<String> classroom;

    /**
     * The argument order differs from the field order: classroom comes before
     * classroom_chat_counter and classroom_id. BrilarelSQLiteManager relies on this order when it
     * builds a child from a cursor, passing column 18 as classroom, column 17 as the counter and
     * -1 as the classroom id.
     */
    public APIChild(boolean active, boolean allergies, String allergies_observations, String birth_date, String created, boolean diner, String first_name, String gender, String guest_code, Integer id, String last_name, String modified, String observations, String parents_observations, boolean use_chat, String picture, String resource_uri, String classroom, Integer classroom_chat_counter, Integer classroom_id) {
        this.active = active;
        this.allergies = allergies;
        this.allergies_observations = allergies_observations;
        this.birth_date = birth_date;
        this.created = created;
        this.diner = diner;
        this.first_name = first_name;
        this.gender = gender;
        this.guest_code = guest_code;
        this.id = id;
        this.last_name = last_name;
        this.modified = modified;
        this.observations = observations;
        this.parents_observations = parents_observations;
        this.use_chat = use_chat;
        this.picture = picture;
        this.resource_uri = resource_uri;
        this.classroom_id = classroom_id;
        this.classroom_chat_counter = classroom_chat_counter;

        // A null classroom leaves the list null, which makes getClassroom return "" instead of
        // null.
        if(classroom != null){
            this.classroom = new ArrayList<String>();
            this.classroom.add(classroom);
        }
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isAllergies() {
        return allergies;
    }

    public void setAllergies(boolean allergies) {
        this.allergies = allergies;
    }

    public String getAllergiesObservations() {
        return allergies_observations;
    }

    public void setAllergies_observations(String allergies_observations) {
        this.allergies_observations = allergies_observations;
    }

    public String getBirthDate() {
        return birth_date;
    }

    public void setBirth_date(String birth_date) {
        this.birth_date = birth_date;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public boolean isDiner() {
        return diner;
    }

    public void setDiner(boolean diner) {
        this.diner = diner;
    }

    public String getFirstName() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getGuestCode() {
        return guest_code;
    }

    public void setGuest_code(String guest_code) {
        this.guest_code = guest_code;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLastName() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public String getObservations() {
        return observations;
    }

    public void setObservations(String observations) {
        this.observations = observations;
    }

    public String getParentsObservations() {
        return parents_observations;
    }

    public void setParents_observations(String parents_observations) {
        this.parents_observations = parents_observations;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getResourceUri() {
        return resource_uri;
    }

    public void setResource_uri(String resource_uri) {
        this.resource_uri = resource_uri;
    }

    public boolean isUseChat() {
        return use_chat;
    }

    public void setUse_chat(boolean use_chat) {
        this.use_chat = use_chat;
    }

    public String getClassroom() {
        // Never returns null: a null or empty list gives "". A child built with "3B" gives "3B".
        return (classroom != null && classroom.size() > 0) ? classroom.get(0) : "";
    }

    public Integer getClassroomId() {
        // Substitutes -1 for null, so callers always get a number; a child with no classroom id
        // and one stored with -1 report the same value.
        return (classroom_id != null) ? classroom_id : -1;
    }

    public void setClassroom_id(Integer classroom_id) {
        this.classroom_id = classroom_id;
    }

    public Integer getClassroomChatCounter() {
        return classroom_chat_counter;
    }

    public void setClassroom_chat_counter(Integer classroom_chat_counter) {
        this.classroom_chat_counter = classroom_chat_counter;
    }

    /**
     * Copies the identity fields id and classroom_id too. When called after equals matched, as in
     * insertOrUpdateChild, the keys stay the same, so the object still matches afterwards.
     */
    public void updateContent(APIChild newChild) {
        this.active = newChild.active;
        this.allergies = newChild.allergies;
        this.allergies_observations = newChild.allergies_observations;
        this.birth_date = newChild.birth_date;
        this.created = newChild.created;
        this.diner = newChild.diner;
        this.first_name = newChild.first_name;
        this.gender = newChild.gender;
        this.guest_code = newChild.guest_code;
        this.id = newChild.id;
        this.last_name = newChild.last_name;
        this.modified = newChild.modified;
        this.observations = newChild.observations;
        this.parents_observations = newChild.parents_observations;
        this.use_chat = newChild.use_chat;
        this.picture = newChild.picture;
        this.resource_uri = newChild.resource_uri;
        this.classroom_id = newChild.classroom_id;
        this.classroom_chat_counter = newChild.classroom_chat_counter;
        // The list is copied rather than shared with newChild. A null list stays null.
        this.classroom = (newChild.classroom != null) ? new ArrayList<String>(newChild.classroom) : null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof APIChild) {
            APIChild objChild = (APIChild) obj;
            // If the argument's id is null, the result is false whatever this object's id is.
            boolean equalId = (objChild.getId() != null && objChild.getId().equals(this.getId()));
            // getClassroomId never returns null, so this check always passes and missing classroom
            // ids compare as -1. For example, two children with id 5 and no classroom id both
            // yield -1 and are equal.
            boolean equalClassroom = (objChild.getClassroomId() != null && objChild.getClassroomId().equals(this.getClassroomId()));
            return equalId && equalClassroom;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same two values that equals compares, using the -1 substitute, so equal
        // children hash alike.
        return Objects.hash(getId(), getClassroomId());
    }
}
