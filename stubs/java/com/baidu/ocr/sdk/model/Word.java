// Stand-in for the Baidu OCR SDK's recognised line with its place and characters.
package com.baidu.ocr.sdk.model;

import java.util.List;

/**
 * A recognised line with its box and, for each character, the character and its own box.
 */
public class Word extends WordSimple {
    private Location location;
    private List<Char> characterResults;

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public List<Char> getCharacterResults() {
        return characterResults;
    }

    public void setCharacterResults(List<Char> characterResults) {
        this.characterResults = characterResults;
    }

    public static class Char {
        private String character;
        private Location location;

        public String getCharacter() {
            return character;
        }

        public void setCharacter(String character) {
            this.character = character;
        }

        public Location getLocation() {
            return location;
        }

        public void setLocation(Location location) {
            this.location = location;
        }
    }
}
