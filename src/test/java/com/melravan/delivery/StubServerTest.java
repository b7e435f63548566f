package com.melravan.delivery;

import org.junit.After;
import org.junit.Before;
import stubserver.DeliveryStubServer;

/** Base of the tests that talk to the stub server: a fresh server and a fresh process per test. */
public abstract class StubServerTest {
    protected DeliveryStubServer stub;

    @Before
    public void startStub() throws Exception {
        stub = TestSupport.startStub();
    }

    @After
    public void stopStub() throws Exception {
        stub.close();
    }
}
