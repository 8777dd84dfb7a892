/**
 * Reference-counted cache of sprites, grouped by resource id.
 */
public final class ResourceHandles {

    /**
     * Returns the cached sprite for id, loading it and storing it in its group on a miss. Each
     * call adds one reference, so each call should be paired with release(id). An id of -1 yields
     * null and changes no counts.
     */
    public static Sprite acquire(int id, boolean startAtFrame0) {
        if (id == -1) return null;

        Sprite image = SlotTable.get(id);
        if (image == null) {
            image = new Sprite(ResourceFactory.load(id, startAtFrame0));
            // The three per-group tables are created together and sized by groupCount. Their rows
            // stay in step: slot i of ids, images and refCounts all describe the same id.
            if (SlotTable.ids == null || SlotTable.images == null || SlotTable.refCounts == null) {
                SlotTable.ids = new int[SlotTable.groupCount][];
                SlotTable.images = new Sprite[SlotTable.groupCount][];
                SlotTable.refCounts = new int[SlotTable.groupCount][];
            }

            int g = SlotTable.groupOf(id);
            int index = SlotTable.indexOf(g, id);
            // A slot can remain with a null image after release freed it, so reloading that id
            // refills the existing slot instead of adding another.
            if (index != -1) {
                // already has a slot
                SlotTable.images[g][index] = image;
            } else {
                if (SlotTable.ids[g] != null) {
                    boolean added = false;
                    for (int i = 0; i < SlotTable.ids[g].length; i++) {
                        if (SlotTable.ids[g][i] == id) {
                            SlotTable.images[g][i] = image;
                            added = true;
                            break;
                        }
                    }
                    // Copies every slot into arrays one longer and appends the id at the end, e.g.
                    // a group of 3 becomes 4 with the id at index 3, so existing indexes stay
                    // valid.
                    if (!added) {
                        // grow the group by one slot
                        int[] ids = new int[SlotTable.ids[g].length + 1];
                        Sprite[] images = new Sprite[SlotTable.images[g].length + 1];
                        int[] refCounts = new int[SlotTable.refCounts[g].length + 1];
                        for (int i = 0; i < SlotTable.ids[g].length; i++) {
                            ids[i] = SlotTable.ids[g][i];
                            images[i] = SlotTable.images[g][i];
                            refCounts[i] = SlotTable.refCounts[g][i];
                        }
                        ids[ids.length - 1] = id;
                        images[images.length - 1] = image;
                        // New slots start at 0, and the increment below brings a first acquire to
                        // 1.
                        refCounts[images.length - 1] = 0;

                        SlotTable.ids[g] = ids;
                        SlotTable.images[g] = images;
                        SlotTable.refCounts[g] = refCounts;
                    }
                } else {
                    // create group
                    SlotTable.ids[g] = new int[1];
                    SlotTable.ids[g][0] = id;
                    SlotTable.images[g] = new Sprite[1];
                    SlotTable.images[g][0] = image;
                    SlotTable.refCounts[g] = new int[1];
                    SlotTable.refCounts[g][0] = 0;
                }
            }
            image = SlotTable.get(id);
        }

        int g = SlotTable.groupOf(id);
        int index = SlotTable.indexOf(g, id);
        // Applies to hits and fresh loads alike.
        if (index >= 0) SlotTable.refCounts[g][index]++;

        return image;
    }

    /**
     * Drops one reference. At zero or below, the sprite's release runs and its image is cleared,
     * but the slot keeps its id for reuse. Ids without a slot change nothing.
     */
    public static void release(int id) {
        if (id == -1) return;
        int g = SlotTable.groupOf(id);
        int index = SlotTable.indexOf(g, id);
        if (index >= 0) SlotTable.refCounts[g][index]--;

        if (index >= 0) {
            if (SlotTable.refCounts[g][index] <= 0) {
                if (SlotTable.images[g][index] != null) SlotTable.images[g][index].release();
                SlotTable.images[g][index] = null;
                // Clamping to 0 means extra releases cannot push the count negative, so the next
                // acquire starts again at 1.
                SlotTable.refCounts[g][index] = 0;
            }
        }
    }
    
}
