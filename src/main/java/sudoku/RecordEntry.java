package sudoku;

/**
 * Information about one saved game, as shown in the catalogue.
 */
class RecordEntry
{
  int recordId, size;
  String[] display;

  /**
   * Make one of these with the information entered. The info is stored in properly
   * formatted readable ways.
   */
  RecordEntry(int recordId, int size, String title, int timerSeconds)
  {
    this.recordId = recordId;
    this.size = size;
    // The Load tab's left and right keys cycle through these three lines.
    this.display = new String[3];
    this.display[0] = title;
    StringBuffer sb = new StringBuffer("Id:");
    sb.append(this.recordId).append("  ");
    sb.append("Size:").append(this.size);
    this.display[1] = sb.toString(); sb.delete(0,sb.length());
    // The timer shows minutes and zero-padded seconds, so 125 seconds becomes "Timer: 2:05".
    sb.append("Timer: ").append(timerSeconds/60).append(":").append(( timerSeconds%60 < 10 ? "0" : "" )).append(timerSeconds%60);
    this.display[2] = sb.toString();
  }
}
