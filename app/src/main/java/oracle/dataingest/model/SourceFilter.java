package oracle.dataingest.model;

/**
 * The WHERE clause that selects the source rows: the user's filter (a leading WHERE is optional)
 * and at most maxRows rows. The clause is complete text, as it is also used in view DDL, so it
 * has no bind arguments.
 */
public class SourceFilter {

  private final String whereClause;

  public SourceFilter(String filter, Long maxRows) {
    String condition = filter == null ? "" : filter.trim().replaceFirst("(?i)^WHERE\\b", "").trim();
    StringBuilder clause = new StringBuilder();
    if (condition.length() > 0) {
      clause.append(" WHERE (").append(condition).append(")");
    }
    if (maxRows != null && maxRows > 0) {
      clause.append(clause.length() > 0 ? " AND" : " WHERE").append(" ROWNUM <= ").append(maxRows.longValue());
    }
    this.whereClause = clause.toString();
  }

  public String getWhereClause() {
    return whereClause;
  }

  public boolean isFilterPresent() {
    return whereClause.length() > 0;
  }

  public int getArgumentCount() {
    return getArgumentValues().length;
  }

  public Object[] getArgumentValues() {
    return new Object[0];
  }
}
