/*
 * Checks that AwsV4Authorization builds its credential scope from the UTC date of its signing
 * time, even when the default time zone is far from UTC.
 */
package net.galnenia.commons.file.rest;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class AwsV4AuthorizationTest {

    @Test
    void theScopeTakesTheUtcDateOfTheSignedTime() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // at any hour, one of these zones is on another day than UTC
            for (String id : new String[]{"Pacific/Kiritimati", "Etc/GMT+12"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(id));
                AwsV4Authorization authorization = new AwsV4Authorization();
                // The scope must begin with the first eight characters of the date string followed
                // by a slash.
                assertTrue(authorization.getScope().startsWith(authorization.getDateString().substring(0, 8) + "/"), id);
            }
        } finally {
            // The default zone is global to the JVM, so it is restored even when an assertion
            // fails.
            TimeZone.setDefault(zone);
        }
    }
}
