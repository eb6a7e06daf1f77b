package oracle.dbtools.parser;

/** Kinds of the tokens that LexerToken cuts SQL text into */
public enum Token {
  IDENTIFIER, DQUOTED_STRING, QUOTED_STRING, DIGITS, OPERATION, COMMENT, LINE_COMMENT
}
