// Stand-in for the Fyber SDK's user data.
package com.fyber.user;

public class User {
    public static void setAge(int age) {
    }
}
