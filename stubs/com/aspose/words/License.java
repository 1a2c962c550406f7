/*
 * Stand-in for Aspose.Words' License (a commercial library that no registry serves). It is only a
 * type: it reads, checks and accepts no licence.
 */
package com.aspose.words;

public class License {
}
