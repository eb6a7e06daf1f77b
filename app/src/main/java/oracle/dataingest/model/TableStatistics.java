/*
 * A write-only holder for a copied table's average row length (default 0) and its row count, which
 * may stay null.
 */
package oracle.dataingest.model;

/**
 * The computed size of a copied table.
 */
public class TableStatistics {

  private int outputAverageRowLength;
  private Long outputNumberOfRows;

  public void setOutputAverageRowLength(int outputAverageRowLength) {
    this.outputAverageRowLength = outputAverageRowLength;
  }

  public void setOutputNumberOfRows(Long outputNumberOfRows) {
    this.outputNumberOfRows = outputNumberOfRows;
  }
}
