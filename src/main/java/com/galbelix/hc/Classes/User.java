/*
 * Holds the logged-in courier in one static field. setUser replaces the courier as a whole, and
 * setCenter later stores the chosen depot on that same object.
 */
package com.galbelix.hc.Classes;

/**
 * The logged-in courier, kept in memory only.
 */
public class User {
    private static User user;

    public String username;
    public String driverId;
    public Integer userID;
    public String center;

    public static User getUser() {
        return user;
    }

    public static void setUser(String username, String driverId, Integer userID) {
        User u = new User();
        u.username = username;
        u.driverId = driverId;
        u.userID = userID;
        user = u;
    }

    public static void setCenter(String center) {
        // setUser must come first; with no user this throws a NullPointerException.
        user.center = center;
    }
}
