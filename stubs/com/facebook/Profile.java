// Stand-in for the Facebook SDK's user profile.
package com.facebook;

public class Profile {
}
