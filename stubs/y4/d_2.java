// Stand-in for the Play services tasks OnCompleteListener.
package y4;

public interface d_2<T> {
    void onComplete(h_2<T> task);
}
