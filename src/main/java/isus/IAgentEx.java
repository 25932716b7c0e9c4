package isus;

/**
 * The agent implementation behind Agent and USAgent. AgentEx implements it.
 */
public interface IAgentEx extends IAgent
{
}
