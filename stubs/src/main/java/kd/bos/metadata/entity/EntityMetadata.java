// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.metadata.entity;

/** A form's entity as designed; the stand-in's callers only pass it on. */
public class EntityMetadata {
}
