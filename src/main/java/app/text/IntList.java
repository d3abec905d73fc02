/*
 * Growable int list whose items and size fields are read directly by code in the same package.
 */
package app.text;

class IntList {

    int[] items;
    int size;

    IntList(int initialCapacity) {
        this.items = new int[initialCapacity];
        this.size = 0;
    }

    void add(int value) {
        if (size + 1 > items.length) {
            // Growth is by half again with a floor of 16, so capacities 0 and 4 both grow to 16,
            // and 20 grows to 30.
            int newCapacity = items.length * 3 >> 1;
            if (newCapacity < 16) {
                newCapacity = 16;
            }
            int[] newArray = new int[newCapacity];
            System.arraycopy(items, 0, newArray, 0, size);
            items = newArray;
        }

        items[size++] = value;
    }

    int get(int index) {
        return items[index];
    }

}
