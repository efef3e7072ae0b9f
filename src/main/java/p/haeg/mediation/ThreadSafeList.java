/*
 * List wrapper in which every operation holds the static LOCK. All instances share that lock, so
 * calls on different lists also wait for each other.
 */
package p.haeg.mediation;

import java.util.ArrayList;
import java.util.List;

public class ThreadSafeList<T> {
    public static final Object LOCK = new Object();
    public final List<T> list = new ArrayList<>();
    public void add(T item) {
        synchronized (LOCK) {
            list.add(item);
        }
    }

    public int size() {
        synchronized (LOCK) {
            return list.size();
        }
    }


    public T get(int index) {
        synchronized (LOCK){
            // An index at or past the size returns null instead of throwing; a negative index
            // still reaches list.get.
            if(list.size() <= index){
                return null;
            }
            return list.get(index);
        }
    }

    public void clear(){
        synchronized (LOCK) {
            list.clear();
        }
    }
}
