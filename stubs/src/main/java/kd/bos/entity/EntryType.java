// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }
}
