// Stand-in for the Baidu OCR SDK's text recognition result.
package com.baidu.ocr.sdk.model;

import java.util.List;

public class GeneralResult {
    private List<? extends WordSimple> wordList;

    public List<? extends WordSimple> getWordList() {
        return wordList;
    }

    public void setWordList(List<? extends WordSimple> wordList) {
        this.wordList = wordList;
    }
}
