/*
 * Runs the generation Agent without a UI against the SwtTest chat server, which answers with the
 * fenced XML that a test puts into a thing's ai_generatePrompt. Recorder is both the agent's
 * listener and its thing selector. It logs each callback as a "kind name" string and hands the
 * agent the things to generate. Each test starts the agent with execute or request and then waits
 * in Recorder.await until the run is done and the agent is idle. It then checks the order of the
 * events and the state of the agent's edit thing.
 */
package telbedor.lang.ai.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.xmeta.Thing;
import org.xml.sax.SAXParseException;

import telbedor.SwtTest;
import telbedor.lang.ai.agent.assistant.EditAssistant;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;

/** The generation agent against the stand-in chat server, headless. */
public class AgentTest {
	/** A fenced XML block: the stand-in server answers with it. */
	static String block(String xml) {
		// For "<a/>" this gives three lines: ```xml, then <a/>, then ```.
		return "```xml\n" + xml + "\n```";
	}

	/** Records the events and keeps the selection; answers beforeAutoUpdate with autoUpdate. */
	static class Recorder implements AgentListener, AgentThingSelector {
		final Agent agent;
		/**
		 * A copy-on-write list, because the agent works on its own thread while the test thread
		 * polls, so the selection and the logs below are read and written from both threads.
		 */
		final List<Thing> selected = new CopyOnWriteArrayList<Thing>();
		final List<String> events = new CopyOnWriteArrayList<String>();
		final List<Throwable> exceptions = new CopyOnWriteArrayList<Throwable>();
		/**
		 * Written by the test thread and read in beforeAutoUpdate on the agent's thread, so
		 * volatile makes a change visible at once.
		 */
		volatile boolean autoUpdate = true;
		volatile boolean finished;

		/**
		 * Names are looked up in the agent's edit thing, so the selection holds the things the
		 * agent updates. A name that is not found adds null.
		 */
		Recorder(String xml, String... selectNames) throws Exception {
			agent = AgentManager.getAgent(SwtTest.thing(xml));
			agent.setChatServiceThing(SwtTest.chatServiceEntry("sk-local"));
			agent.addListener(this);
			agent.setAgentThingSelector(this);
			for (String name : selectNames) {
				selected.add(find(agent.getEditThing(), name));
			}
		}

		/**
		 * Depth-first, pre-order search on the metadata name that returns the first match. In
		 * MODEL, "A1" is found under A before B is visited.
		 */
		Thing find(Thing thing, String name) {
			if (name.equals(thing.getMetadata().getName())) {
				return thing;
			}
			for (Thing child : thing.getChilds()) {
				Thing found = find(child, name);
				if (found != null) {
					return found;
				}
			}
			return null;
		}

		void await(BooleanSupplier condition) throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			// The run must also have stopped executing, so no check reads state while the agent's
			// thread still works. The test fails after 10 seconds, and the message lists the
			// events so far.
			while (!condition.getAsBoolean() || agent.isExecuting()) {
				assertTrue(System.currentTimeMillis() < end, "timed out, events: " + events);
				Thread.sleep(10);
			}
		}

		/**
		 * Keeps the part after "kind ", so names("current") turns "current A1" into "A1". The
		 * space in the prefix stops "chat" from matching a longer kind.
		 */
		List<String> names(String event) {
			List<String> list = new ArrayList<String>();
			for (String e : events) {
				if (e.startsWith(event + " ")) {
					list.add(e.substring(event.length() + 1));
				}
			}
			return list;
		}

		public void onSetCurrentThing(Agent agent, Thing thing) {
			events.add("current " + thing.getMetadata().getName());
		}

		public void onChatStart(Agent agent, Thing currentThing, ChatRequest request) {
			events.add("chat " + currentThing.getMetadata().getName());
		}

		public void onChatStreamResult(Agent agent, Thing currentThing, ChatResponse response) {
			events.add("chunk " + currentThing.getMetadata().getName());
		}

		/**
		 * Returning false makes the agent hold the answer until confirmUpdate, which the confirm
		 * test relies on.
		 */
		public boolean beforeAutoUpdate(Agent agent, Thing currentThing, ChatResponse response) {
			events.add("before " + currentThing.getMetadata().getName());
			return autoUpdate;
		}

		public void onThingUpdated(Agent agent, Thing thing) {
			events.add("updated " + thing.getMetadata().getName());
		}

		/**
		 * Logs only the error's message, not its id.
		 */
		public void onChatError(Agent agent, Thing currentThing, telbedor.lang.ai.chat.ChatResponseError error) {
			events.add("error " + error.getMessage());
		}

		/**
		 * Kept apart from events so that tests can assert on the exceptions themselves.
		 */
		public void onException(Agent agent, Throwable e) {
			exceptions.add(e);
		}

		public void onSystemContent(Agent agent, String content) {
			events.add("system " + content);
		}

		public void onRefreshShell(Agent agent) {
			events.add("refresh shell");
		}

		public void onFinished(Agent agent) {
			events.add("finished");
			finished = true;
		}

		/**
		 * Hands out a copy, so what the agent does with the returned list leaves the selection
		 * alone.
		 */
		public List<Thing> getSelectThings() {
			return new ArrayList<Thing>(selected);
		}

		public void addSelectThings(List<Thing> things) {
			selected.addAll(things);
		}

		public void addSelectThing(Thing thing) {
			selected.add(thing);
		}

		public void removeSelectThing(Thing thing) {
			selected.remove(thing);
		}

		public void clearSelection() {
			selected.clear();
		}

		public boolean isDisposed() {
			return false;
		}

		/**
		 * There are no tree rows here to refresh.
		 */
		public void updateItem(Thing thing) {
		}
	}

	/**
	 * The tree is R > A > A1, plus R > B and R > C. Every node except the root R is marked for
	 * generation.
	 */
	static final String MODEL = "<Model name='R'><Node name='A' ai_needGenerate='true'><Node name='A1' ai_needGenerate='true'/></Node>"
			+ "<Node name='B' ai_needGenerate='true'/><Node name='C' ai_needGenerate='true'/></Model>";

	@Test
	void executeBreadthOrDepthFirstUpdatesSelectedThingsAndKeepsContexts() throws Exception {
		for (byte mode : new byte[] { 0, 1 }) {
			// Breadth-first mode 0 takes a level at a time: A and B under R, then A1. Depth-first
			// mode 1 goes down A to A1 before B. C is never reached because it isn't selected.
			List<String> order = mode == 0 ? List.of("A", "B", "A1") : List.of("A", "A1", "B");
			// A, A1 and B selected; B's prompt gives new XML, the others get their own XML back
			Recorder r = new Recorder(MODEL, "A", "A1", "B");
			r.find(r.agent.getEditThing(), "B").put("ai_generatePrompt", "Mark it done.\n" + block("<Node name='B' done='yes'/>"));
			r.agent.setMode(mode);
			r.agent.execute();
			r.await(() -> r.finished);
			assertTrue(r.exceptions.isEmpty(), r.exceptions.toString());
			assertEquals(order, r.names("current"));
			assertEquals(order, r.names("updated"));
			Thing b = r.find(r.agent.getEditThing(), "B");
			assertEquals("yes", b.getString("done"));
			assertTrue(b.getString("ai_generatePrompt").startsWith("Mark it done."), "the prompt is kept");
			for (String name : new String[] { "A", "A1", "B" }) {
				assertFalse(r.agent.isNeedGenerate(r.find(r.agent.getEditThing(), name)), name);
			}
			assertTrue(r.agent.isNeedGenerate(r.find(r.agent.getEditThing(), "C")), "C is not selected");
			// The root was never marked, so it still needs no generation.
			assertFalse(r.agent.isNeedGenerate(r.agent.getEditThing()));

			// each task left its context under its name; the last messages are a copy, up to the answer
			assertEquals(order, r.agent.getChatContextNames());
			ChatContext context = r.agent.getChatContext("B");
			assertTrue(context.getSystemMessage().getContent().contains("generate"));
			// B's context holds two messages, and the first is B's prompt.
			assertEquals(2, context.getMessageList().size());
			assertTrue(context.getMessageList().get(0).getContent().startsWith("Mark it done."));
			List<ChatMessage> last = r.agent.getLastChatMessages();
			assertEquals(List.of("system", "user"), last.stream().map(ChatMessage::getRole).toList());
			last.clear();
			assertEquals(2, r.agent.getLastChatMessages().size());
			// The executor's current task is the last one run, order.get(2). That is A1 in
			// breadth-first mode and B in depth-first mode.
			assertEquals(order.get(2), r.agent.getChatTaskExecutor().getCurrentTask().getName());
			// Clearing drops every named context and leaves getLastChatMessages null.
			r.agent.clearContext();
			assertTrue(r.agent.getChatContextNames().isEmpty());
			assertNull(r.agent.getLastChatMessages());
			assertTrue(r.events.contains("refresh shell"));
		}
	}

	@Test
	void newChildThatNeedsGenerationIsGeneratedTooThoughTheSelectorHasNoRowForIt() throws Exception {
		Recorder r = new Recorder(MODEL, "B") {
			@Override
			public void addSelectThings(List<Thing> things) {
				// like the editor's tree before it has rows for the new things
			}
		};
		// B's answer adds a child B1 that is itself marked for generation.
		r.find(r.agent.getEditThing(), "B").put("ai_generatePrompt", block("<Node name='B'><Node name='B1' ai_needGenerate='true'/></Node>"));
		r.agent.execute();
		r.await(() -> r.finished);
		// B1 is generated even though the overridden addSelectThings never added it, so the agent
		// picks it up without the selector.
		assertEquals(List.of("B", "B1"), r.names("updated"));
		assertFalse(r.agent.isNeedGenerate(r.find(r.agent.getEditThing(), "B1")));
	}

	@Test
	void beforeAutoUpdateFalseWaitsForConfirmUpdate() throws Exception {
		Recorder r = new Recorder(MODEL, "B", "C");
		Thing b = r.find(r.agent.getEditThing(), "B");
		b.put("ai_generatePrompt", block("<Node name='B' v='1'/>"));
		r.autoUpdate = false;
		r.agent.execute();
		// await also waits until isExecuting is false, so passing here shows the agent is idle
		// while the answer waits for confirmation.
		r.await(() -> r.events.contains("before B"));
		assertNull(b.getString("v"));
		assertTrue(r.agent.isNeedGenerate(b));
		assertFalse(r.finished);

		// the confirmed, edited content is applied and the run goes on with C
		r.autoUpdate = true;
		// The confirmed text has prose before the fence and carries v='2', not the server's v='1',
		// so the value shows which content was applied.
		r.agent.confirmUpdate("Here:\n" + block("<Node name='B' v='2'/>"));
		r.await(() -> r.finished);
		assertEquals("2", b.getString("v"));
		assertFalse(r.agent.isNeedGenerate(b));
		assertEquals(List.of("B", "C"), r.names("updated"));
	}

	@Test
	void malformedXmlReachesOnExceptionAndCorrectionGivesUpAfterThreeTries() throws Exception {
		// The unclosed <open> element makes the block fail to parse.
		String bad = block("<Node name='B'><open></Node>");
		Recorder r = new Recorder(MODEL, "B") {
			@Override
			public void onException(Agent agent, Throwable e) {
				super.onException(agent, e);
				// Each failure asks for a correction with the same bad block, so every correction
				// fails again, until the agent stops after three.
				agent.correctXML(agent.getLastAssistant(), bad, "");
			}
		};
		r.find(r.agent.getEditThing(), "B").put("ai_generatePrompt", bad);
		r.agent.execute();
		r.await(() -> r.finished);
		assertEquals(4, r.exceptions.size());
		for (Throwable e : r.exceptions) {
			assertTrue(e.getCause() instanceof SAXParseException, e.toString());
		}
		assertEquals(4, r.names("chat").size(), "the first request and three corrections");
		// The four requests produce only one system-content event.
		assertEquals(1, r.names("system").size());
		assertTrue(r.agent.isNeedGenerate(r.find(r.agent.getEditThing(), "B")));
	}

	@Test
	void stopChatRequestEndsTheRun() throws Exception {
		Recorder r = new Recorder(MODEL, "A", "B") {
			@Override
			public void onChatStreamResult(Agent agent, Thing currentThing, ChatResponse response) {
				// Stops on the first streamed chunk of A, so B never starts and nothing is
				// updated. onFinished still fires, which await needs.
				agent.stopChatRequest();
			}
		};
		r.agent.execute();
		r.await(() -> r.finished);
		assertEquals(List.of("A"), r.names("current"));
		assertTrue(r.names("updated").isEmpty());
		assertTrue(r.agent.isNeedGenerate(r.find(r.agent.getEditThing(), "A")));
	}

	@Test
	void chatErrorEndsTheRunWithoutUpdate() throws Exception {
		Recorder r = new Recorder(MODEL, "A", "B");
		// A wrong key makes the server answer with an error instead of a completion.
		r.agent.getChatServiceThing().put("apiKey", "wrong");
		r.agent.setChatServiceThing(r.agent.getChatServiceThing());
		r.agent.execute();
		r.await(() -> !r.names("error").isEmpty());
		assertEquals(List.of("A"), r.names("current"));
		assertTrue(r.names("updated").isEmpty());
		// A chat error ends the run without onFinished, so the wait is on the error event alone.
		assertFalse(r.finished);
	}

	@Test
	void editAssistantChangesTheEditThingByARequirement() throws Exception {
		Recorder r = new Recorder("<Model name='M'><Node name='A'/></Model>");
		// The manager gives back the same agent for its edit thing.
		assertSame(r.agent, AgentManager.getAgent(r.agent.getEditThing()));
		EditAssistant assistant = new EditAssistant(r.agent, r.agent.getEditThing(), r.agent.getActionContext());
		ChatRequest request = assistant.createChatRequest("Add B.\n" + block("<Model name='M'><Node name='A'/><Node name='B'/></Model>"));
		r.agent.setLastAssistant(assistant);
		// The assistant's answer replaces the whole Model, so the updated event names the root M
		// and the new child B can be found.
		r.agent.request(assistant, request, null);
		r.await(() -> r.finished);
		assertEquals(List.of("M"), r.names("updated"));
		assertNotNull(r.find(r.agent.getEditThing(), "B"));
		assertEquals("Edit assistant", r.agent.getAgentAssistant().getMetadata().getLabel());
		// The assistant's context is kept under its label.
		assertNotNull(r.agent.getChatContext("Edit assistant"));
	}
}
