// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.entity.validate;

public enum ErrorLevel {
    FatalError, Error, Warning
}
