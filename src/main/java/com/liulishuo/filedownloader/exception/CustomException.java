/*
 * Checked exception that keeps its text in a public field; getMessage() stays null because nothing
 * reaches the superclass.
 */
package com.liulishuo.filedownloader.exception;

public class CustomException extends Exception{

    //写一个空的构造方法
    public CustomException() {
    }

    //这个构造方法代表异常信息
    public CustomException(String message) {
        this.message=message;

    }
    public String message;

}
