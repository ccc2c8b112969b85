/*
 * Declares an empty public class with no fields or methods.
 */
package com.weltaria.app.common.update;

public class UpdateStub {

}
