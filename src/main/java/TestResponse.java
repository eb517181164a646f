/*
 * Receives asynchronous control responses and puts each response object into a blocking queue
 * supplied by the caller. done only prints a message, and error and response-type notices are
 * ignored.
 */
import com.ti.dvt.rta.interfaces.IControl;

import java.util.concurrent.ArrayBlockingQueue;

public class TestResponse implements IControl.IAsyncResponse {
	ArrayBlockingQueue<Object> result;

	public TestResponse(ArrayBlockingQueue result) {
		this.result = result;
	}
	
	@Override
	public void done() {
        System.out.println("Received \"done\" message.");
	}

	@Override
	public void setError(String errorMessage) {
	}

	@Override
	public void setResponse(Object response) {
		System.out.println("Received response!");
		try {
			// put blocks while the queue is full; with a capacity-one queue, a second response
			// waits until the first is taken.
			result.put(response);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setResponseType(Class<?> klass) {
	}
}
