// Stand-in for the Facebook share result.
package sharing;

public class ShareResult {
}
