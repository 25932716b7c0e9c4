package isus;

/**
 * Marks an agent that offers the version 5 agent calls. Agent implements it.
 */
public interface IAgent5
{
}
