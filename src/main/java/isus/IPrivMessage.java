package isus;

/**
 * Marks a message object built by this agent. Message implements it.
 */
public interface IPrivMessage
{
}
