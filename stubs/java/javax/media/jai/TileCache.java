/*
 * Stands in for Java Advanced Imaging's tile cache. The replacement images hold their pixels in
 * memory whole, so the cache only keeps the capacity it is given.
 */
package javax.media.jai;

public class TileCache {

    private long memoryCapacity;

    public void setMemoryCapacity(long memoryCapacity) {
        this.memoryCapacity = memoryCapacity;
    }
}
