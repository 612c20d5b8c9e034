/*
 * Keeps the latest capacity samples in a fixed array, overwriting the oldest once the array is
 * full.
 */
package world;

public final class RingBuffer {
    public final int capacity;
    public int count;
    public int head;
    public final double[] samples;

    public RingBuffer(int capacity) {
        this.capacity = capacity;
        this.samples = new double[capacity];
    }

    /**
     * With capacity 3, four pushes leave head 1, count 4, and the fourth value in samples[0].
     */
    public final void push(double value) {
        this.count++;
        double[] buffer = this.samples;
        int position = this.head;
        buffer[position] = value;
        int next = position + 1;
        this.head = next;
        if (next >= this.capacity) {
            this.head = 0;
        }
    }
}
