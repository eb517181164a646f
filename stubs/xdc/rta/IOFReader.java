/*
 * Stand-in for the object file reader interface: reads strings out of the program file.
 */
package xdc.rta;

public interface IOFReader {

    /** The NUL-ended string at the address in the program file. */
    String findString(long address);
}
