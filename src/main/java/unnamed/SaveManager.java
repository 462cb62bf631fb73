package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

/**
 * Holds the game's records by id: event scripts from /file/event, image specs from
 * /file/imagespec and effects from /file/effect. Each file is a short count of records; an event
 * or effect record is an int id and then the body its class reads, an image spec carries its own
 * id. A file is read the first time one of its records is asked for.
 */
public final class SaveManager {

    public Hashtable events;
    public Hashtable imageSpecs;
    public Hashtable effects;

    /**
     * An unknown id gives null.
     */
    public final EventScript2 findEvent(int id) {
        if (events == null) {
            events = read("/file/event", 0);
        }
        // Integer keys match by value, so a new Integer finds the stored record.
        return (EventScript2) events.get(new Integer(id));
    }

    public final MapImageSpec findImageSpec(int id) {
        if (imageSpecs == null) {
            imageSpecs = read("/file/imagespec", 1);
        }
        return (MapImageSpec) imageSpecs.get(new Integer(id));
    }

    public final MapEffect findEffect(int id) {
        if (effects == null) {
            effects = read("/file/effect", 2);
        }
        return (MapEffect) effects.get(new Integer(id));
    }

    /**
     * type selects the record class: 0 events, 1 image specs, anything else effects.
     */
    private Hashtable read(String path, int type) {
        Hashtable records = new Hashtable();
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            // A signed short, so at most 32767 records per file.
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                switch (type) {
                case 0:
                    // The id precedes the body in the file; the read order must stay id first.
                    records.put(new Integer(in.readInt()), new EventScript2(in));
                    break;
                case 1:
                    // The spec reads its own id as part of its body.
                    MapImageSpec spec = new MapImageSpec(in);
                    records.put(new Integer(spec.id), spec);
                    break;
                default:
                    records.put(new Integer(in.readInt()), new MapEffect(in));
                    break;
                }
            }
            in.close();
        } catch (Exception e) {
            // A failed read keeps what was read so far. The field is then no longer null, so the
            // file is never read again.
            e.printStackTrace();
        }
        return records;
    }
}
