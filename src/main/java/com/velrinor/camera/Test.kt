/*
 * Declares an empty class Test with no members or behavior.
 */
package com.velrinor.camera

class Test
