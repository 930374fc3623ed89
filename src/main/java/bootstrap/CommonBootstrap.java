/*
 * Constructing one passes the string "common" to w0_2.b.
 */
package bootstrap;

import b2.w0_2;

import q3.i_2;

public final class CommonBootstrap {
  public CommonBootstrap(i_2 config) {
    w0_2.b("common");
  }
}
