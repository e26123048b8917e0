package com.zalsavan.annotations;

import com.zalsavan.enums.ActionType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an action method. {@link #knowledge()} names the knowledge in the actor's reach that the
 * action reads; see {@link Knowledge}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ActionSpec {

    ActionType type() default ActionType.LLM;

    Knowledge[] knowledge() default {};
}
