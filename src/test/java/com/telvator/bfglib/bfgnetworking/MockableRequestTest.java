/*
 * Tests that a response handed to mockResponse goes through the request's own parsing, as a
 * network answer would. When the body cannot be parsed as the request type, the error listener
 * gets a ParseError and the result listener gets nothing.
 */
package com.telvator.bfglib.bfgnetworking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MockableRequestTest
{
    private final List<Object> results = new ArrayList<>();
    private final List<Object> errors = new ArrayList<>();

    @Test
    public void aMockedArrayThatIsNoJsonArrayIsAnError()
    {
        // The body is well-formed JSON but an object, not an array, so the array request's parse
        // fails.
        new MockableJsonArrayRequest("https://api.example/list", results::add, errors::add).mockResponse(ok("{\"a\":1}"));
        assertEquals(0, results.size());
        assertTrue(errors.get(0) instanceof ParseError);
    }

    @Test
    public void aMockedAnswerItsParserRejectsIsAnError()
    {
        // This parser returns an error for any body, so the test shows mockResponse delivers what
        // the parser returns rather than the raw body.
        new MockableJsonRequest<String>(Request.Method.GET, "https://api.example/item", null, results::add, errors::add)
        {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response)
            {
                return Response.error(new ParseError(response));
            }
        }.mockResponse(ok("oops"));
        assertEquals(0, results.size());
        assertTrue(errors.get(0) instanceof ParseError);
    }

    private static NetworkResponse ok(String body)
    {
        // Status 200, no headers, and notModified false, so only the parse can turn these into
        // errors.
        return new NetworkResponse(200, body.getBytes(), new HashMap<String, String>(), false);
    }
}
