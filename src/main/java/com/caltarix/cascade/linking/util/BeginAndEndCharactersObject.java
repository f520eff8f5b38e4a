package com.caltarix.cascade.linking.util;

import java.util.HashMap;

/**
 * This object stores a recognized beginning character and a list of valid ending characters.
 */
public class BeginAndEndCharactersObject {

  /**
   * The valid ending characters for this begin character are kept in the public endCharacters map,
   * which callers fill directly.
   */
  private Character beginCharacter;
  public HashMap endCharacters = new HashMap();

  public BeginAndEndCharactersObject(Character BeginCharacter) {
    setBeginCharacter(BeginCharacter);
  }

  public void setBeginCharacter(Character BeginCharacter) {
    beginCharacter = BeginCharacter;
  }

  public Character getBeginCharacter() {
    return beginCharacter;
  }
}
