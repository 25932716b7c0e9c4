package isus;

// Thrown when the update service cannot be reached or answers with an error.

public class UpdateServiceException extends Exception {

	public UpdateServiceException(String message) {
		super(message);
	}
}
