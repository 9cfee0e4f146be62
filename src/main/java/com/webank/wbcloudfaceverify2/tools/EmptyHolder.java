/*
 * Package-private class with no fields, methods or constructors declared.
 */
package com.webank.wbcloudfaceverify2.tools;

class EmptyHolder {
}
