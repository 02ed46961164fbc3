/*
 * Splits a string into tokens separated by runs of any characters in delimiters, so empty tokens
 * are never returned; the constructor skips leading delimiters, which makes nextToken start on a
 * token.
 */
package unnamed;

final class Tokenizer {

    int position;
    String input;
    private String delimiters;
    String delimiter;

    public Tokenizer(String input, String delimiters) {
        this.input = input;
        this.delimiters = delimiters;
        this.position = 0;
        skipDelimiters();
    }

    private void skipDelimiters() {
        while (position < input.length()) {
            char c = input.charAt(position);
            int index = delimiters.indexOf(c);
            if (index < 0) {
                break;
            }
            position++;
        }
    }

    /**
     * For "a,,b" split on ",", it returns "a" and sets delimiter to ",,", then "b", then null;
     * delimiter keeps its old value when a token ends the input.
     */
    public final String nextToken() {
        if (position >= input.length()) {
            return null;
        }
        int start = position;
        boolean matched = false;

        while (position < input.length()) {
            char c = input.charAt(position);
            int index = delimiters.indexOf(c);
            if (index >= 0) {
                matched = true;
                break;
            }
            position++;
        }

        int end = position;
        skipDelimiters();
        if (matched) {
            delimiter = input.substring(end, Math.min(position, input.length()));
        }

        return input.substring(start, end);
    }
}
