/*
 * Holds a message as a list of language and content pairs. Nothing here chooses a language, so
 * readers pick the entry to show and must handle a null list.
 */
package com.valbelia.fundo.entity;

import java.util.List;

/**
 * One message of the message center, with its text in several languages.
 */
public class MsgEntity {
    private List<ContentsBean> contents;

    public List<ContentsBean> getContents() {
        return contents;
    }

    public static class ContentsBean {
        /** Language code such as "en" or "zh-CN". */
        private String language;
        private String content;

        public String getLanguage() {
            return language;
        }

        public String getContent() {
            return content;
        }
    }
}
