/*
 * Part of the stand-in game profile: the few SDL declarations that the stand-in game uses, as
 * the profile's runtime headers give them to the game's code.
 */
#ifndef SDL_EVENTS_STAND_IN_H
#define SDL_EVENTS_STAND_IN_H

#include <stdbool.h>
#include <stdint.h>

#define SDL_EVENT_QUIT 0x100

typedef union SDL_Event {
    uint32_t type;
    uint8_t padding[128];
} SDL_Event;

bool SDL_PollEvent(SDL_Event *event);

#endif
