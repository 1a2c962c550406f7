/*
 * Builds the event-type-to-processor map when the application context is supplied and installs it
 * on ActivitiEventProcessingService. It collects every ActivitiEventProcessor bean and keys each
 * one by getEventType. When two beans share a type, the one with the higher getPriority is kept.
 */
package com.welvaren.service.runtime;

import com.welvaren.service.reporting.eventprocessor.ActivitiEventProcessor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

@Service
public class ActivitiEventProcessingStarter implements ApplicationContextAware {

    private static final Logger logger = LoggerFactory.getLogger(ActivitiEventProcessingStarter.class);

    @Autowired
    protected ActivitiEventProcessingService activitiEventProcessingService;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Bean iteration order from getBeansOfType decides which processor wins when priorities
        // are equal.
        Collection<ActivitiEventProcessor> eventProcessorBeans = applicationContext.getBeansOfType(ActivitiEventProcessor.class).values();
        Map<String, ActivitiEventProcessor> eventProcessors = new HashMap<String, ActivitiEventProcessor>();
        for (ActivitiEventProcessor eventProcessor : eventProcessorBeans) {
            // Check if there are multiple event processors for the same event type
            String eventType = eventProcessor.getEventType();
            ActivitiEventProcessor existingEventProcessor = eventProcessors.get(eventType);

            // This only logs; the replacement itself happens at the put below.
            if (existingEventProcessor != null && eventProcessor.getPriority() > existingEventProcessor.getPriority()) {
                logger.info("There are multiple event processors for event type " + eventType + "! " +
                        "The previous one " + existingEventProcessor.getClass() + " is overwritten by " + eventProcessor.getClass() +
                        " as it has a higher priority.");
            }

            // Keep the processor with the higher priority
            if (existingEventProcessor != null && eventProcessor.getPriority() < existingEventProcessor.getPriority()) {
                // A lower priority keeps the existing entry. Equal priorities fall through to the
                // put, so priorities 1 then 1 keep the second bean, and 2 then 1 keep the first.
                continue;
            }

            eventProcessors.put(eventType, eventProcessor);
        }

        // With no processor beans the map is empty, and when an analytics client exists,
        // processEvents then marks every event processed without indexing it.
        activitiEventProcessingService.setEventProcessors(eventProcessors);
    }
}
