package com.zalsavan.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.metadata.ActionParams;
import com.zalsavan.metadata.ParamSpec;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ActionDiscoveryTest {

    static class BaseRole {
        @ActionSpec
        public String summarize(String topic) {
            return topic;
        }

        @ActionSpec
        public String answer(int limit, String tone, String question) {
            return "";
        }
    }

    static class Role extends BaseRole {
        @ActionSpec
        @Override
        public String answer(int limit, String tone, String question) {
            return question;
        }
    }

    static class Overloaded {
        @ActionSpec
        public void ask(String question) {
        }

        @ActionSpec
        public void ask(String question, String tone) {
        }
    }

    @Test
    void findsInheritedActionsByNameAndPicksTheFirstStringArgumentWithAValue() {
        List<ActionMetadata> actions = ActionDiscovery.discoverActions(Role.class).getActions();

        assertEquals(List.of("answer", "summarize"), actions.stream().map(ActionMetadata::getName).toList());
        ActionMetadata answer = actions.getFirst();
        assertEquals(Role.class, answer.getMethod().getDeclaringClass());
        assertEquals(List.of(false, true, true), answer.getParameters().stream().map(ParamSpec::isString).toList());
        List<String> names = ActionParams.parameterNames(answer);
        Map<String, Object> params = Map.of(names.get(0), 3, names.get(2), "why?");
        assertEquals("why?", ActionParams.firstStringValueInDeclarationOrder(answer, params).orElseThrow());
    }

    @Test
    void overloadedActionsAreABrokenDeclaration() {
        assertThrows(IllegalStateException.class, () -> ActionDiscovery.discoverActions(Overloaded.class));
    }
}
