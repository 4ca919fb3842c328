// Stand-in for the Firebase Realtime Database DatabaseError (the stand-in never fails, so none is made).
package j5;

public class a_2 {
}
