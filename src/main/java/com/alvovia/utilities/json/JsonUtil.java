/*
 * Gives a quick shape check for JSON text and a tab indenter for it. isJson skips spaces at both
 * ends and tests for matching outer braces or brackets. formatJson uses that check and then breaks
 * lines after each opening bracket and comma and before each closing one. main only runs a sample
 * through the check.
 */
package com.alvovia.utilities.json;

import com.alibaba.fastjson.JSON;

public class JsonUtil {

    public static void main(String[] args) {
        String s = ":";
        byte[] bytes = s.getBytes();
        JSON.toJSON(s);
        isJson(bytes);
    }

    /**
     * Searches the first half for the first non-space byte and the second half for the last; only
     * plain spaces are skipped. For " {} ", length 4 gives mid 2, start 1, end 2, so the result is
     * true.
     */
    public static boolean isJson(byte[] bytes) {
        if (null == bytes || bytes.length < 2) {
            return false;
        }
        int length = bytes.length;
        int start = -1, end = -1;
        int mid = length / 2;
        for (int i = 0; i < mid; i++) {
            if (bytes[i] != ' ') {
                start = i;
                break;
            }
        }
        for (int i = length - 1; i >= mid; i--) {
            if (bytes[i] != ' ') {
                end = i;
                break;
            }
        }
        if (start < 0 || start >= end) {
            return false;
        }
        return (bytes[start] == '{' && bytes[end] == '}') ||
                (bytes[start] == '[' && bytes[end] == ']');
    }

    /**
     * Converts with the platform default charset before the byte check.
     */
    public static boolean isJson(String json) {
        if (null == json) {
            return false;
        }
        return isJson(json.getBytes());
    }

    /**
     * Works one character at a time without tracking quotes, and keeps existing whitespace. For
     * {"a":[1,2]}, "a":[ sits one tab in, 1, and 2 sit two tabs in, and the closing bracket and
     * brace return to one tab and none.
     */
    public static String formatJson(String json) {
        if (!isJson(json)) {
            return json;
        }
        StringBuilder result = new StringBuilder();

        int level = 0;
        for (char chr : json.toCharArray()) {
            switch (chr) {
                case '{':
                case '[':
                    result.append(chr).append("\n");
                    level++;
                    appendTab(result, level);
                    break;
                case '}':
                case ']':
                    result.append("\n");
                    level--;
                    appendTab(result, level);
                    result.append(chr);
                    break;
                case ',':
                    result.append(chr).append("\n");
                    appendTab(result, level);
                    break;
                default:
                    result.append(chr);
            }
        }
        return result.toString();
    }

    private static void appendTab(StringBuilder sb, int level) {
        for (int i = 0; i < level; i++) {
            sb.append("\t");
        }
    }
}
