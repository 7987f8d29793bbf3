/*
 * Plain holder for the logged-in user's name, password, id and state.
 */
package com.calnenex.osdk.beans;

/**
 * 登录用户信息
 */
public class UserInfo {
    public String userName;
    public String password;
    public String userId;
    /** "1" 为有效用户 */
    public String userState;
    public String stateMessage;
}
