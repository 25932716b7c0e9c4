package isus;

/**
 * The message as a rule class receives it: MessageEngine passes each message to a rule's
 * ExecuteCondition(IMessage2, String).
 */
public interface IMessage2 extends IMessage
{
}
