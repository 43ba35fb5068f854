package com.telvator.bfglib.bfgnetworking;

/**
 * One entry of the mock control file: which requests it answers, and the response they get.
 */
public class MockVolleyJson {
  public MockVolleyJsonRequest request;
  public MockVolleyJsonResponse response;
}
