/*
 * Stand-in for the target-configuration library's decoded log record.
 */
package ti.bios.rta;

public class Record {

    private long seqNum;
    private long[] args;
    private String formatString;
    private String formattedMsg;
    private long timestamp;
    private int rawByteSize;

    public Record(long seqNum, long[] args, String formatString, String formattedMsg,
                  long timestamp, int rawByteSize) {
        this.seqNum = seqNum;
        this.args = args;
        this.formatString = formatString;
        this.formattedMsg = formattedMsg;
        this.timestamp = timestamp;
        this.rawByteSize = rawByteSize;
    }

    public long[] getArgs() {
        return args;
    }

    public long getSequenceNum() {
        return seqNum;
    }

    public String getFormatString() {
        return formatString;
    }

    public String getFormattedMsg() {
        return formattedMsg;
    }

    public int getRawByteSize() {
        return rawByteSize;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void print() {
        System.out.println("#" + seqNum + ": " + formattedMsg);
    }
}
