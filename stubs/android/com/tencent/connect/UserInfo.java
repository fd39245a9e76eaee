// Stand-in for the QQ sign-in service's user info (only its type is used); completes no sign-in by itself.
package com.tencent.connect;

public class UserInfo {
}
