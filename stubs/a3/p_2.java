// Stand-in for the Facebook SDK's login result in its shortened form.
package a3;

public class p_2 {
}
