package oracle.dbtools.parser;

import java.util.List;

/** A text with its tokens and parse tree */
public class Parsed {
  public final String text;
  public final List<LexerToken> src;
  public final ParseNode root;

  public Parsed(String text, List<LexerToken> src, ParseNode root) {
    this.text = text;
    this.src = src;
    this.root = root;
  }
}
