/*
 * Stand-in for the object viewer's target type: only the byte orders a target may have.
 */
package xdc.rov;

public class TargetType {

    public enum Endianess { LITTLE, BIG }
}
