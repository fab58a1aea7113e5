// The example's actions for the chat agent example: the previewer's agent and page, the page's
// actions called through _agent_action, and a tool that asks the user to confirm.
package examples;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.ai.app.ChatAgent;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ui.UIComponentFactory;
import telbedor.lang.util.TelbeDorUtils;

public class AgentExample {
	/** The previewer's getChatAgent: the agent its agent attribute names. */
	public static Object getChatAgent(ActionContext actionContext) {
		Thing self = (Thing) actionContext.get("self");
		// The agent attribute holds the path of the agent's thing in the World.
		return ChatAgent.getChatAgent(World.getInstance().getThing(self.getString("agent")));
	}

	/** The previewer's getUrl: the page of the agent's edit thing. */
	public static Object getUrl(ActionContext actionContext) {
		ChatAgent agent = (ChatAgent) getChatAgent(actionContext);
		// Null when there is no agent, so there is no page to show.
		return agent == null ? null : TelbeDorUtils.getWebControlUrl(agent.getEditThing());
	}

	/** The page's action greet: a text. */
	public static Object greet(ActionContext actionContext) {
		return "Hello, " + actionContext.get("name") + "!";
	}

	/** The tool askConfirm: asks the user through the UI factory and waits for the answer. */
	public static Object askConfirm(ActionContext actionContext) throws Exception {
		// Without a UI factory the tool does not wait; it returns this text as its answer.
		UIComponentFactory factory = (UIComponentFactory) actionContext.get("uiComponentFactory");
		if (factory == null) {
			return "No UI to ask the user";
		}
		// The UI's confirm callback completes this future with the user's yes or no.
		CompletableFuture<Boolean> answer = new CompletableFuture<Boolean>();
		factory.createUIComponent((ChatRequest) actionContext.get("request")).confirm((String) actionContext.get("question"), answer::complete);
		// Waits at most ten minutes; after that get throws a TimeoutException instead of giving an
		// answer.
		return answer.get(10, TimeUnit.MINUTES) ? "The user said yes" : "The user said no";
	}
}
