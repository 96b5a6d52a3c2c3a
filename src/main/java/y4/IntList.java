package y4;

import java.util.ArrayList;
import java.util.List;

public class IntList {
    private final List<Integer> values = new ArrayList<>();

    public void add(int value) {
        values.add(value);
    }

    public void clear() {
        values.clear();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public int[] toArray() {
        return values.stream().mapToInt(Integer::intValue).toArray();
    }
}
