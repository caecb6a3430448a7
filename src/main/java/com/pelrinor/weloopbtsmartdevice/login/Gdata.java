/*
 * Keeps one PersonData in a static field created when the class loads; getPersonData always
 * returns that same object, so a username set on it lasts for the whole process.
 */
package com.pelrinor.weloopbtsmartdevice.login;

/**
 * The signed-in person's data kept for the whole app run; the personal-info screen puts the name
 * the user sets here.
 */
public class Gdata {

    private static final PersonData sPersonData = new PersonData();

    public static PersonData getPersonData() {
        return sPersonData;
    }

    public static class PersonData {
        private String username;

        public void setUsername(String username) {
            this.username = username;
        }
    }
}
