// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
